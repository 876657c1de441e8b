/*
 * Maps a device product name string to a known model and its option type; any unmatched name falls
 * back to OTHER, whose option type is 1 rather than 11.
 */
package app.player3

/**
 * 产品型号名
 */
enum class ProductModel(val productName: String, val optionType: Int) {
    YH19_S801("YH19.S801", 11),
    YH19_S802("YH19.S802", 11),
    CSB19_S803("CSB19.S803", 11),
    KCDZ_S804("KCDZ.S804", 11),
    X_S805(".S805", 11),
    X_S806(".S806", 11),
    X_S807(".S807", 11),
    X_S808(".S808", 11),
    X_S809(".S809", 11),
    OTHER("null", 1),
    ;

    companion object {
        /**
         * 通过[productName]查找对应的[ProductModel]
         */
        fun fromProductName(productName: String): ProductModel {
            // Matching is a substring test in declaration order, so "YH19.S801-A" gives YH19_S801,
            // and an empty string gives OTHER.
            return values().firstOrNull { productName.contains(it.productName) } ?: OTHER
        }

        fun isKnownProduct(productName: String): Boolean {
            return fromProductName(productName) != OTHER
        }
    }
}
