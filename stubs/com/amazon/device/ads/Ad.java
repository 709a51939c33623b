// Stand-in for Amazon's mobile ads, which no registry here serves; nothing leaves the machine.
package com.amazon.device.ads;

/**
 * Empty in this stub, unlike Amazon's Ad, which declares ad-loading methods.
 */
public interface Ad {
}
