// Stand-in for the ad SDK (an ad service, not rebuilt): the callbacks of a rewarded video ad.
package com.dalvovex.sspad.sdk.listener

import com.dalvovex.sspad.sdk.bean.AdInfo

open class YLRewardAdAdapter : YLAdLoadAdapter() {
    open fun onAdStart(adInfo: AdInfo?) {}

    open fun onAdEnd(adInfo: AdInfo?) {}

    open fun onReward(adInfo: AdInfo?, isReward: Boolean, rewardData: MutableMap<String, Any>?) {}
}
