/*
 * Plain mutable record of one message entry, with pattern and trigger used for lookup, two
 * parallel button configurations, and updated_at, whose text order picks the newest message.
 */
package entity

data class MessageListEntity(
    var id: Int,
    var app_id: Int,
    var pattern: Int,
    var trigger: String?,
    var imageId: Int?,
    var title: String?,
    var body: String?,
    var button1Text: String?,
    var button1BackgroundColor: String?,
    var button1TextColor: String?,
    var button1DestinationType: String?,
    var button1Destination: String?,
    var button2Text: String?,
    var button2BackgroundColor: String?,
    var button2TextColor: String?,
    var button2DestinationType: String?,
    var button2Destination: String?,
    var updated_at: String?
)
