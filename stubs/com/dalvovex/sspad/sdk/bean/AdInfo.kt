// Stand-in for the ad SDK (an ad service, not rebuilt): the ad that a callback is about.
package com.dalvovex.sspad.sdk.bean

class AdInfo(val adId: String)
