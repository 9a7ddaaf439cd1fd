/*
 * Holds the FPS strategy tuning values loaded by parse. Fields are assigned in order, so a failure
 * part way leaves earlier fields new and later ones from before. Callers should use the object
 * only after parse returns true.
 */
package com.tencent.kgvmp.config2;

import com.tencent.kgvmp.common.Constants;
import com.tencent.kgvmp.util.LogUtil;

import org.json.JSONObject;

/**
 * FPS 策略配置（下发配置中的 "support2" 段）。每个字段都取同名的 JSON 键，缺一个即解析失败。
 * FpsStrategyChecker 按它裁剪帧率样本、分段计算方差惩罚，再把平均帧率映射为步长得分。
 */
public class FpsStrategyConfig {
    public boolean enabled;
    // 样本裁剪与分段
    public int trimHead;
    public int trimTail;
    public int segmentCount;
    public int minFpsCount;
    // 分段方差惩罚
    public float varianceThreshold;
    public float varianceFactor;
    public float maxVariancePenalty;
    // 平均帧率到步长的分段线性映射
    public float lowFpsThreshold;
    public float lowFpsStep;
    public float midFpsThreshold;
    public float midFpsSlope;
    public float midFpsOffset;
    public float highFpsSlope;
    public float highFpsOffset;
    public float maxStep;
    public float stepScale;
    public float scoreThreshold;

    /**
     * Fails when a key is missing, when segmentCount is not positive, or when minFpsCount does not
     * leave a sample after trimming: the scorer divides by both.
     */
    public boolean parse(JSONObject json) {
        try {
            enabled = json.getBoolean("enabled");
            trimHead = json.getInt("trimHead");
            trimTail = json.getInt("trimTail");
            segmentCount = json.getInt("segmentCount");
            minFpsCount = json.getInt("minFpsCount");
            // Each float is read as a double and then narrowed, so very precise values lose
            // digits.
            varianceThreshold = (float) json.getDouble("varianceThreshold");
            varianceFactor = (float) json.getDouble("varianceFactor");
            maxVariancePenalty = (float) json.getDouble("maxVariancePenalty");
            lowFpsThreshold = (float) json.getDouble("lowFpsThreshold");
            lowFpsStep = (float) json.getDouble("lowFpsStep");
            midFpsThreshold = (float) json.getDouble("midFpsThreshold");
            midFpsSlope = (float) json.getDouble("midFpsSlope");
            midFpsOffset = (float) json.getDouble("midFpsOffset");
            highFpsSlope = (float) json.getDouble("highFpsSlope");
            highFpsOffset = (float) json.getDouble("highFpsOffset");
            maxStep = (float) json.getDouble("maxStep");
            stepScale = (float) json.getDouble("stepScale");
            scoreThreshold = (float) json.getDouble("scoreThreshold");
        } catch (Exception e) {
            LogUtil.debug(Constants.TAG, "FpsStrategyConfig: parse failed. " + e);
            return false;
        }
        // Worked example: with trimHead 5 and trimTail 5, minFpsCount must be at least 11 so that
        // one sample is left. segmentCount 0 fails even when every key is present.
        return segmentCount > 0 && minFpsCount > trimHead + trimTail;
    }
}
