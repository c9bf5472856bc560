// Stand-in for the Pangle ad SDK's com.bytedance.sdk.openadsdk.TTAdDislike (the dislike dialog);
// the app only declares a field of this type.
package com.bytedance.sdk.openadsdk;

public interface TTAdDislike {
}
