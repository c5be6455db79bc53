package entity

/**
 * The fields are var, so changing one after the entity is put in a hashed collection changes its
 * equals and hashCode.
 */
data class MessageListEntity(
    var id: Int,
    var app_id: Int,
    var pattern: Int,
    var trigger: String?,
    var imageId: Int?,
    var title: String?,
    var body: String?,
    var button1_text: String?,
    var button1_background_color: String?,
    var button1_text_color: String?,
    var button1_destination_type: String?,
    var button1_destination: String?,
    var button2_text: String?,
    var button2_background_color: String?,
    var button2_text_color: String?,
    var button2_destination_type: String?,
    var button2_destination: String?,
    var updated_at: String?
)
