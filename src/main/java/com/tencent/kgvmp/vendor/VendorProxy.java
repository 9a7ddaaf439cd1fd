package com.tencent.kgvmp.vendor;

/**
 * A link in the vendor proxy chain: detect claims the channel when its vendor service is there and
 * otherwise hands detection on to the successor.
 */
public interface VendorProxy {
    void detect();
}
