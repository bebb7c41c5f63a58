/*
 * Holds an optional image number, title, description and icon colour for one card, plus a
 * progressDown Int; every field stays mutable after construction.
 */
package app.model

class CardInfo {
    var imageInt: Int?
    var titleLabel: String?
    var descLabel: String?

    var colorIcon: Int?

    var progressDown: Int

    // progressDown defaults to -1 when not given
    constructor(
        imageInt: Int?,
        titleLabel: String?,
        descLabel: String?,
        colorIcon: Int?,
        progressDown: Int = -1
    ) {
        this.imageInt = imageInt
        this.titleLabel = titleLabel
        this.descLabel = descLabel
        this.colorIcon = colorIcon
        this.progressDown = progressDown
    }
}
