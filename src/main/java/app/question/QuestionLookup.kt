package app.question

import jp.gartador.kobeshoes.RootActivityImpl

/**
 * Each lookup maps a position to a shop as intentId minus intentName, so 7 and 3 give index 3.
 */
object QuestionLookup {
    fun getQuestionId(intentId: Int, intentName: Int): Int {
        val shops = RootActivityImpl.bannerStore.shopList
        val insertIndex = intentId - intentName

        // Both bounds are checked; an out-of-range difference returns -1.
        return if (insertIndex >= 0 && insertIndex <= shops.size - 1) {
            shops[insertIndex].id
        } else {
            -1
        }
    }

    fun getAnswerPair(
        rootActivity: RootActivityImpl,
        intentId: Int,
        intentName: Int
    ): Pair<String, Boolean> {
        val shops = RootActivityImpl.bannerStore.shopList
        val insertIndex = intentId - intentName

        return if (insertIndex >= 0 && insertIndex <= shops.size - 1) {
            val shop = shops[insertIndex]
            if (shop.id != -1) {
                val banners = RootActivityImpl.storeLocatorStore.favoriteIds
                // A null or empty banner list counts as not contained, so intValue is false.
                val intValue = if ((banners?.size ?: 0) == 0) false else banners?.contains(shop.id) ?: false
                val seq = RootActivityImpl.primaryTracker.userId

                // With no member id (before registering), the flag comes from the view model's favorite
                // selection instead of the member's favourites.
                val result = if (seq.isNullOrEmpty()) {
                    val n = rootActivity.viewModel.containsId(shop.id)
                    val result =  n
                    Pair(shop.shopName, result)
                } else {
                    Pair(shop.shopName, intValue)
                }
                result
            } else {
                // A shop whose id is -1 yields an empty name with false, the same as an
                // out-of-range index.
                Pair("", false)
            }
        } else {
            Pair("", false)
        }
    }

    fun getQuestionText(
        intentId: Int,
        intentName: Int
    ): String {
        val shops = RootActivityImpl.bannerStore.shopList
        val insertIndex = intentId - intentName

        // The index is bounded by the banner list here, not by the shop list, and a null banner
        // list counts as empty.
        return if (insertIndex >= 0 && insertIndex <= (RootActivityImpl.storeLocatorStore.favoriteIds?.size ?: 0) - 1) {
            var index = 0
            var found = ""

            // Linear search for the first shop whose id equals the banner entry; no match leaves
            // the result empty.
            while (index < shops.size) {
                val id = shops[index].id
                val tmpId = RootActivityImpl.storeLocatorStore.favoriteIds!![insertIndex]

                // A null banner entry never matches, so the loop runs to the end and returns an
                // empty string.
                if (tmpId != null && id == tmpId) {
                    found = RootActivityImpl.bannerStore.shopList[index].shopName
                    break
                }

                index++
            }

            found
        } else {
            ""
        }
    }
}
