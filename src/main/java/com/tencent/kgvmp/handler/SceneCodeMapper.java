/*
 * Converts scene codes for reporting, based on the package name and state fields held in
 * ReportConfig. decodeSceneCode turns a +1/-1 code into a four-character pattern. It does this
 * only for the two sgame package names while currentScene is "7", checking frame rate and state
 * fields in a fixed priority order. decodeSceneCodeForProtocol, when mapping is enabled, first
 * normalizes SOCKET codes and then passes them through the configured sceneMapper. The remaining
 * methods test the package name against fixed lists.
 */
package com.tencent.kgvmp.handler;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.report.ReportConfig;
import com.tencent.kgvmp.vendor.ProtocolType;

public class SceneCodeMapper {
    private static final String TAG = Constants.PREFIX;

    /**
     * 场景编码解码
     *
     * @param sceneCode 场景编码（1 或 -1）
     * @return 解码后的编码，无法解码时返回 null
     */
    public static String decodeSceneCode(String sceneCode) {
        // sceneCode must parse as an int even for packages that end up returning null, or
        // NumberFormatException is thrown.
        int code = Integer.parseInt(sceneCode);
        switch (ReportConfig.getPackageName()) {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                // Any scene other than "7" falls through to break and returns null.
                if (ReportConfig.currentScene.equals("7")) {
                    if (code == 1) {
                        // The first matching check wins: code 1 with frameRate "60" and thirdState
                        // "2" skips the frame-rate branch and returns "XX1X".
                        if (ReportConfig.frameRate.equals("30")) {
                            return "1XXX";
                        } else if (ReportConfig.thirdState.equals("2")) {
                            return "XX1X";
                        } else if (ReportConfig.thirdState.equals("1")) {
                            return "XX0X";
                        } else if (ReportConfig.fourthState.equals("2")) {
                            return "XXX1";
                        } else if (ReportConfig.fourthState.equals("1")) {
                            return "XXX0";
                        } else if (ReportConfig.secondState.equals("0")) {
                            return "X1XX";
                        }
                    } else if (code == -1) {
                        if (ReportConfig.secondState.equals("1")) {
                            return "X0XX";
                        } else if (ReportConfig.thirdState.equals("0")) {
                            return "XX1X";
                        } else if (ReportConfig.thirdState.equals("1")) {
                            return "XX2X";
                        } else if (ReportConfig.fourthState.equals("0")) {
                            return "XXX1";
                        } else if (ReportConfig.fourthState.equals("1")) {
                            return "XXX2";
                        } else if (ReportConfig.frameRate.equals("60")) {
                            return "0XXX";
                        }
                    }
                }
                break;

            default:
                break;
        }
        return null;
    }

    /**
     * 按协议类型转换场景编码
     *
     * @param sceneCode 原始场景编码
     * @param type 协议类型
     * @return 转换后的场景编码；映射结果为空时返回原始编码
     */
    public static String decodeSceneCodeForProtocol(String sceneCode, ProtocolType type) {
        if (ReportConfig.isSceneMappingEnabled()) {
            String mappedCode;
            switch (type) {
                case SOCKET:
                    // Example: SOCKET with "5" becomes "3" before it reaches the mapper.
                    mappedCode = normalizeCode(sceneCode);
                    break;
                default:
                    mappedCode = sceneCode;
                    break;
            }
            if (ReportConfig.sceneMapper != null) {
                // The mapper receives the normalized code, not the caller's original.
                String mappedSceneCode = ReportConfig.sceneMapper.map(mappedCode);
                if (mappedSceneCode == null) {
                    // A null mapping falls back to the original code, not the normalized one:
                    // SOCKET "5" returns "5" here, but "3" when no mapper is set.
                    return sceneCode;
                } else {
                    return mappedSceneCode;
                }
            }
            return mappedCode;
        }
        // With mapping disabled, the input comes back unchanged for every protocol type.
        return sceneCode;
    }


    /**
     * 判断当前包名是否为 sgame 系列
     */
    public static boolean isSgamePackage() {
        switch (ReportConfig.getPackageName()) {
            case "com.tencent.tmgp.sgame":
            case "com.tencent.tmgp.sgamece":
                return true;
            default:
                return false;
        }
    }

    /**
     * 统一协议场景编码
     * 1、2、3、5、6 ----> 3
     * 4 ----> 0
     * 7 ----> 7
     * 8 ----> 9
     * 其余保持不变
     *
     * @param sceneCode 原始场景编码
     * @return 统一后的场景编码
     */
    private static String normalizeCode(String sceneCode) {
        // A null sceneCode throws NullPointerException at this switch.
        switch (sceneCode) {
            case "1":
            case "2":
            case "3":
            case "5":
            case "6":
                sceneCode = "3";
                break;
            case "4":
                sceneCode = "0";
                break;
            case "7":
                sceneCode = "7";
                break;
            case "8":
                sceneCode = "9";
                break;
            default:
                break;
        }
        return sceneCode;
    }

    /**
     * Returns true only for the four listed package names and false for all others.
     */
    public static boolean isSpeedPackage() {
        switch (ReportConfig.getPackageName()) {
            case "com.tencent.tmgp.speedmobile":
            case "com.tencent.tmgp.speedmobilece":
            case "com.tencent.tmgp.nssGame":
            case "com.tencent.kgvmptest1":
                return true;
            default:
                return false;
        }
    }




}
