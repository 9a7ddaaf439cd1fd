package com.tencent.gcloud.msdk.report;

public final class R {
	private R() {
		
	}
	
	public static final class string{
		public static final int app_name = 0x7f0700bd;
		
		private string(){
			
		}
	}
}
