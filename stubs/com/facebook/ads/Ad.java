// Stand-in for Facebook's Audience Network and its ad service, which is out of reach here; nothing leaves the machine.
package com.facebook.ads;

public interface Ad {
}
