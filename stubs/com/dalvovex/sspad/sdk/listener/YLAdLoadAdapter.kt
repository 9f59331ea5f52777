// Stand-in for the ad SDK (an ad service, not rebuilt): the callbacks of an ad load.
package com.dalvovex.sspad.sdk.listener

import com.dalvovex.sspad.sdk.bean.AdInfo

open class YLAdLoadAdapter {
    open fun onAdLoad(adInfo: AdInfo?) {}

    open fun onAdShow(adInfo: AdInfo?) {}

    open fun onAdClick(adInfo: AdInfo?) {}

    open fun onAdClose(adInfo: AdInfo?) {}

    open fun onError(code: Int, msg: String?) {}
}
