/*
 * Runs one measurement task that fetches a byte range of an HTTP(S) URL with GET or POST and
 * records what happened for reporting. execute moves the task's status forward, checks the
 * parameters, then calls downloadPart or postPart. It takes the MD5 of the returned bytes and sets
 * the final status and error code. All steps write into the shared reportParams map: timings,
 * addresses, HTTP code and MD5. Once the task has reached a final status, report sends that map
 * through ReportBase and marks the task UPLOAD, so a later report call sends nothing.
 */
package com.tencent.kgvmp.http.task;

import com.tencent.kgvmp.transceiver.TransceiverManager;
import com.tencent.kgvmp.config3.Config;
import com.tencent.kgvmp.config3.ErrorCode;
import com.tencent.kgvmp.config3.TaskStatus;
import com.tencent.kgvmp.net.CryptoUtil;
import com.tencent.kgvmp.report2.ReportBase;
import com.tencent.kgvmp.task.BaseTask;
import com.tencent.kgvmp.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRangeTask extends BaseTask {
    private boolean paused=false;

    public HttpRangeTask(String name,long taskid,String type,HashMap<String,String> taskParams)
    {
        this.name=name;
        this.taskId=taskid;
        this.type=type;
        params=new HashMap<>();
        params.putAll(taskParams);//拷贝，防止后续调整；
        // Every report key is seeded with an empty string, so the report carries the full key set
        // even when execute stops before filling a field.
        reportParams=new HashMap<>();
        reportParams.put("taskid",String.valueOf(taskid));
        reportParams.put("event_id",CryptoUtil.randomUuid());
        reportParams.put("event_type",name);
        reportParams.put("client_addr","");
        reportParams.put("network_type","");
        reportParams.put("server_addr","");
        reportParams.put("local_dns","");
        reportParams.put("domain_url","");
        reportParams.put("file_range","");
        reportParams.put("method","");
        reportParams.put("src_md5","");
        reportParams.put("src_filesize","");
        reportParams.put("dst_md5","");
        reportParams.put("dst_filesize","");
        reportParams.put("dst_location","");
        reportParams.put("dns_resolve_time","");
        reportParams.put("connect_time","");
        reportParams.put("download_time","");
        reportParams.put("dst_httpcode","");
        reportParams.put("event_code","");
        reportParams.put("event_total_time","");

    }



    /**
     * Turns a JSON object string into a header map, skipping keys whose value is JSON null.
     * Because the return sits in finally, any exception, not only JSONException, is discarded. The
     * caller then gets the entries added before the failure, which is an empty map if the string
     * itself does not parse.
     */
    HashMap<String,String> parseHeaders(String jsonStr)
    {
        HashMap<String,String> headers=new HashMap<>();
        try{
            JSONObject json=new JSONObject(jsonStr);
            Iterator<String> keys=json.keys();
            while(keys.hasNext())
            {
                String key=keys.next();
                if(!json.isNull(key)) {
                    String value= json.getString(key);
                    headers.put(key,value);
                }
            }
        }catch(JSONException e)
        {
            LogUtil.error(Config.logTag, "[HttpBoceTask.generateHeaderMap]ERROR\n" + e.toString());
        }
        finally {
            return headers;
        }
    }





    @Override
    public void execute() {

        long taskBegin= System.currentTimeMillis();

        if(status== TaskStatus.TODO.getValue())
        {
            status=TaskStatus.DOING.getValue();
        }
        else if(status==TaskStatus.DOING.getValue())
        {
            status=TaskStatus.REDO.getValue();
        }
        else if(status==TaskStatus.REDO.getValue())
        {
            // a REDO task runs again with its status unchanged
        }
        else{
            LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d current status %d can not execute here,so this task is discarded!",taskId,status));
            status=TaskStatus.FAILED.getValue();
            this.errorCode=ErrorCode.ERROR_STATUS_UNSUPPORT.getCode();
            // This return comes before the try, so the finally block does not run and event_code
            // and event_total_time are not refreshed on this path.
            return;
        }

        LogUtil.info(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Begin,Current status is %d ",taskId,status));
        LogUtil.info(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Detail: taskid=%d\n name=%s\n type=%s\n msg=%s",taskId,taskId,name,type,params.toString()));

        try{

            // The count goes up before the limit check, so the run that first exceeds
            // maxTaskRuns is discarded without doing any work.
            runCount++;
            if(runCount>Config.maxTaskRuns){
                LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Discard: it has run %d times",taskId,runCount));
                status=TaskStatus.DISCARD.getValue();
                this.errorCode=ErrorCode.ERROR_TASK_OVER_MAXIMUM.getCode();
                return;
            }

            // Besides checking, this call adds an empty extraInfo when none was given, and
            // postPart sends that as its body.
            if(!checkParamValid())
            {
                LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: checkParamValid false",taskId));
                status=TaskStatus.FAILED.getValue();
                this.errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }


            // checkParamValid has already parsed both bounds and put each in 0..maxRangeBytes, so
            // these parses cannot throw here.
            int rangeStart=Integer.valueOf(params.get("rangeStart"));//大于等于0
            int rangeEnd=Integer.valueOf(params.get("rangeEnd"));
            String url=params.get("url");
            String method=params.get("method");


            // The per-run fields are reset here, so a rerun does not report timings, sizes or
            // addresses left from an earlier attempt.
            reportParams.put("network_type",TransceiverManager.getInstance().netAccessType);
            reportParams.put("server_addr","");//填充
            reportParams.put("local_dns",TransceiverManager.getInstance().localDns);
            reportParams.put("domain_url",url);
            reportParams.put("file_range",String.format("%d-%d",rangeStart,rangeEnd));
            reportParams.put("method",method);
            reportParams.put("src_md5",params.get("md5"));
            // The requested span in bytes, counting both ends; for a range of 10-19 this is 10.
            reportParams.put("src_filesize",String.valueOf(rangeEnd-rangeStart+1));
            reportParams.put("dst_md5","");
            reportParams.put("dst_filesize","");
            reportParams.put("dst_location","");
            reportParams.put("dns_resolve_time","");
            reportParams.put("connect_time","");
            reportParams.put("download_time","");

            // Together with the per-bound check, this keeps the span between 1 and maxRangeBytes
            // bytes. With a maxRangeBytes of 1024, 10-19 passes with 10 bytes, and 0-1024 fails
            // because its span is 1025.
            if((rangeEnd-rangeStart)<0||(rangeEnd-rangeStart)>Config.maxRangeBytes-1)
            {
                LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: response range error",taskId));
                status=TaskStatus.FAILED.getValue();
                this.errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }


            HashMap<String,String> headMap=parseHeaders(params.get("headInfo"));
            byte[] resultRaw;
            // The comparison ignores case, so "GET" and "Post" are accepted. checkParamValid only
            // requires the method to have at least two characters, so anything else fails here.
            if(method.compareToIgnoreCase("get")==0)
            {
                resultRaw=downloadPart(url,rangeStart,rangeEnd,headMap);
            }
            else if(method.compareToIgnoreCase("post")==0)
            {
                String msg=params.get("extraInfo");
                resultRaw=postPart(url,rangeStart,rangeEnd,headMap,msg);
            }
            else{
                LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: unsupport method",taskId));
                status=TaskStatus.FAILED.getValue();
                this.errorCode=ErrorCode.ERROR_PARAM_TASK_INVALID.getCode();
                return;
            }
            // Both fetch methods return null when any step of the request throws.
            if(resultRaw==null)
            {
                LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Failed: no response",taskId));
                status=TaskStatus.FAILED.getValue();
                this.errorCode=ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
                return;
            }
            // The hash covers only the bytes actually read, which can be fewer than the requested
            // span if the body ended early.
            String resultMd5=CryptoUtil.md5Hex(resultRaw);


            reportParams.put("dst_md5",resultMd5);
            reportParams.put("network_type",TransceiverManager.getInstance().netAccessType);
            status=TaskStatus.DONE.getValue();
            this.errorCode=ErrorCode.SUCCESS.getCode();

        }catch (Exception e)
        {
            status=TaskStatus.FAILED.getValue();
            this.errorCode=ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getCode();
            LogUtil.error(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d Fail:\n%s",this.taskId,e.toString()));
        }finally {
            // The finally block also runs for each return inside the try, so the discard and
            // failure paths still report their error code and total time.
            LogUtil.info(tag,String.format("[HttpBoceTask.executeTask] Taskid=%d End! ",taskId));
            this.reportParams.put("event_code",String.valueOf(this.errorCode));
            long taskEnd= System.currentTimeMillis();
            reportParams.put("event_total_time",String.valueOf(taskEnd-taskBegin));
        }
    }


    /**
     * Performs a GET with a Range header and returns up to the requested span of body bytes, or
     * null on any exception. It fills the DNS, connect and download timings, size, final URL, HTTP
     * code and both addresses into reportParams as it goes.
     */
    public byte[] downloadPart(String urlStr,int rangeStart,int rangeEnd,HashMap<String,String> head)
    {
        int downloadLen=Config.maxRangeBytes;
        // The buffer holds the smaller of maxRangeBytes and the requested span. For 10-19 that is 10
        // bytes.
        if(rangeEnd-rangeStart+1<=downloadLen){downloadLen=rangeEnd-rangeStart+1;}
        byte[] buf=new byte[downloadLen];
        InputStream input = null;
        try {
            URL url = new URL(urlStr);

            // The host is resolved only to time DNS; the result is discarded, and the connection
            // does its own lookup.
            long dnsBegin=System.currentTimeMillis();
            InetAddress.getByName(url.getHost());
            long dnsEnd=System.currentTimeMillis();
            reportParams.put("dns_resolve_time",String.valueOf(dnsEnd-dnsBegin));

            long connectBegin=System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // For GET, the connect timeout comes from rangeTimeoutMillis and the read timeout from
            // httpTimeoutMillis.
            conn.setConnectTimeout(Config.rangeTimeoutMillis);
            conn.setReadTimeout(Config.httpTimeoutMillis);

            Set<String> keys=head.keySet();
            for(String item:keys)
            {
                conn.setRequestProperty(item,head.get(item));
            }

            // Range is set after the custom headers, so it replaces any Range header given in
            // headInfo.
            conn.setRequestProperty("Range",String.format("bytes=%d-%d",rangeStart,rangeEnd));
            conn.connect();
            long connectEnd=System.currentTimeMillis();
            reportParams.put("connect_time",String.valueOf(connectEnd-connectBegin));

            long downloadBegin=System.currentTimeMillis();
            // getContentLength gives -1 when the server sends no length, and that value is then
            // reported as is.
            int responseLength=conn.getContentLength();
            reportParams.put("dst_filesize",String.valueOf(responseLength));
            reportParams.put("dst_location",conn.getURL().toExternalForm());
            // The HTTP code is recorded before getInputStream. For an error status,
            // HttpURLConnection throws from getInputStream, so the code is already in the report
            // when the method returns null.
            reportParams.put("dst_httpcode",String.valueOf(conn.getResponseCode()));


            input = new BufferedInputStream(conn.getInputStream());
            // The buffer is sized to the span, so if a server ignores Range and sends the whole
            // body, only the first span bytes are kept.
            buf=readRange(input,buf);
            long downloadEnd=System.currentTimeMillis();
            reportParams.put("download_time",String.valueOf(downloadEnd-downloadBegin));

            // getURL reflects any redirect, so this address belongs to the host that actually
            // answered, not necessarily the one first resolved.
            InetAddress serverAddr=InetAddress.getByName(conn.getURL().getHost());
            reportParams.put("server_addr",serverAddr.getHostAddress());
            // an IPv6 server address is reported with the IPv6 client address
            if(serverAddr.getHostAddress().contains(":")){
                reportParams.put("client_addr",TransceiverManager.getInstance().clientIpv6);
            }else{
                reportParams.put("client_addr",TransceiverManager.getInstance().clientIpv4);
            }

            input.close();
        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[HttpBoceTask.getPartRange]ERROR\n" + e.toString());
            this.errorCode=ErrorCode.ERROR_HTTP_RESP_NULL.getCode();
            buf=null;
        } finally {
            if(input!=null){
                try {
                    input.close();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return buf;
    }

    // Reads until buf is full or the body ends, and returns only the bytes read.
    private static byte[] readRange(InputStream input,byte[] buf) throws java.io.IOException
    {
        int off=0;
        for(int n;off<buf.length&&(n=input.read(buf,off,buf.length-off))>0;off+=n){}
        return java.util.Arrays.copyOf(buf,off);
    }

    /**
     * Same flow as downloadPart but sends msg as a POST body. Here both timeouts use
     * rangeTimeoutMillis, and download_time also covers writing the body. On failure it returns
     * null without setting errorCode; execute sets the code itself.
     */
    public byte[] postPart(String urlStr,int rangeStart,int rangeEnd,HashMap<String,String> head,String msg)
    {
        int downloadLen=Config.maxRangeBytes;
        if(rangeEnd-rangeStart+1<=downloadLen){downloadLen=rangeEnd-rangeStart+1;}
        byte[] buf=new byte[downloadLen];
        InputStream input = null;
        try {
            URL url = new URL(urlStr);

            long dnsBegin=System.currentTimeMillis();
            InetAddress.getByName(url.getHost());
            long dnsEnd=System.currentTimeMillis();
            reportParams.put("dns_resolve_time",String.valueOf(dnsEnd-dnsBegin));

            long connectBegin=System.currentTimeMillis();
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(Config.rangeTimeoutMillis);
            conn.setReadTimeout(Config.rangeTimeoutMillis);


            Set<String> keys=head.keySet();
            for(String item:keys)
            {
                conn.setRequestProperty(item,head.get(item));
            }

            conn.setRequestProperty("Range",String.format("bytes=%d-%d",rangeStart,rangeEnd));

            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.connect();
            long connectEnd=System.currentTimeMillis();
            reportParams.put("connect_time",String.valueOf(connectEnd-connectBegin));

            long downloadBegin=System.currentTimeMillis();
            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            // getBytes without an argument encodes msg in the platform default charset.
            dos.write(msg.getBytes());
            dos.flush();
            dos.close();

            int responseLength=conn.getContentLength();
            reportParams.put("dst_filesize",String.valueOf(responseLength));
            reportParams.put("dst_location",conn.getURL().toExternalForm());
            reportParams.put("dst_httpcode",String.valueOf(conn.getResponseCode()));

            input = new BufferedInputStream(conn.getInputStream());
            buf=readRange(input,buf);
            input.close();
            long downloadEnd=System.currentTimeMillis();
            reportParams.put("download_time",String.valueOf(downloadEnd-downloadBegin));

            InetAddress serverAddr=InetAddress.getByName(conn.getURL().getHost());
            reportParams.put("server_addr",serverAddr.getHostAddress());
            // As in downloadPart, a colon in the server address marks it as IPv6 and selects the
            // client IPv6 address; otherwise the IPv4 address is used.
            reportParams.put("client_addr",serverAddr.getHostAddress().contains(":")?TransceiverManager.getInstance().clientIpv6:TransceiverManager.getInstance().clientIpv4);

        } catch (Exception e) {
            LogUtil.error(Config.logTag, "[HttpBoceTask.postPartRange]ERROR\n" + e.toString());
            buf=null;
        }finally {
            if(input!=null){
                try {
                    input.close();
                }catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        return buf;
    }


    public boolean checkParamValid()
    {
        if(params==null)
        {
            return false;
        }
        if(!params.containsKey("type"))
        {
            return false;
        }

        //检查method   post  get
        if(!params.containsKey("method")||params.get("method")==null||params.get("method").length()<2)
        {
            return false;
        }

        if(!params.containsKey("md5")||params.get("md5")==null||params.get("md5").length()!=32)
        {
            return false;
        }

        if(!params.containsKey("url")||params.get("url")==null||params.get("url").length()<1)
        {
            return false;
        }

        if(!params.get("url").toLowerCase().startsWith("http://")&&!params.get("url").toLowerCase().startsWith("https://"))
        {
            return false;
        }

        try{
            // A missing, null or non-numeric bound makes Integer.valueOf throw, which is caught
            // below and returns false. Each bound must lie in 0..maxRangeBytes inclusive; the span
            // itself is checked later in execute.
            int tmpStart=Integer.valueOf(params.get("rangeStart"));
            if(tmpStart>Config.maxRangeBytes||tmpStart<0)
            {
                return false;
            }

            int tmpEnd=Integer.valueOf(params.get("rangeEnd"));
            if(tmpEnd>Config.maxRangeBytes||tmpEnd<0)
            {
                return false;
            }
        }catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        // headInfo must be present as a key, but its value is not checked; parseHeaders copes with
        // bad JSON by returning a partial or empty map.
        if(!params.containsKey("headInfo"))
        {
            return false;
        }

        if(!params.containsKey("extraInfo"))
        {
            params.put("extraInfo","");
        }

        return true;
    }


    @Override
    public void report() {
        LogUtil.info(tag,"report status="+String.valueOf(status));
        if(status==TaskStatus.UPLOAD.getValue()||status==TaskStatus.REDO.getValue()||status==TaskStatus.DOING.getValue()||status==TaskStatus.TODO.getValue()){
            // unfinished or already uploaded tasks are not reported
        }else{
            ReportBase.getInstance().report(this.type,this.reportParams);
            status= TaskStatus.UPLOAD.getValue();

        }
    }


}
