package labels

import android.provider.ContactsContract.CommonDataKinds

/**
 * Maps label names to the integer type that a data row stores, and back. A name that is not
 * listed is stored as [customType] with the name itself as the custom label.
 */
open class Labels(private val types: Map<String, Int>, private val customType: Int = 0) {

    /** The (type, label) column pair for a row; the label column is set only for custom labels. */
    fun toColumns(type: String, custom: String?): Pair<Int, String?> {
        val value = types[type] ?: return Pair(customType, if (type == "custom") custom else type)
        return Pair(value, null)
    }

    /** The label of a row whose type column holds [type] and whose label column holds [label]. */
    fun fromColumns(type: Int, label: String?): LabelInfo {
        val name = types.entries.firstOrNull { it.value == type }?.key
        return if (name != null) LabelInfo(name, null) else LabelInfo("custom", label)
    }
}

object PhoneLabels : Labels(mapOf(
    "home" to CommonDataKinds.Phone.TYPE_HOME, "mobile" to CommonDataKinds.Phone.TYPE_MOBILE,
    "work" to CommonDataKinds.Phone.TYPE_WORK, "faxWork" to CommonDataKinds.Phone.TYPE_FAX_WORK,
    "faxHome" to CommonDataKinds.Phone.TYPE_FAX_HOME, "pager" to CommonDataKinds.Phone.TYPE_PAGER,
    "other" to CommonDataKinds.Phone.TYPE_OTHER, "main" to CommonDataKinds.Phone.TYPE_MAIN,
))

object EmailLabels : Labels(mapOf(
    "home" to CommonDataKinds.Email.TYPE_HOME, "work" to CommonDataKinds.Email.TYPE_WORK,
    "other" to CommonDataKinds.Email.TYPE_OTHER, "mobile" to CommonDataKinds.Email.TYPE_MOBILE,
))

object AddressLabels : Labels(mapOf(
    "home" to CommonDataKinds.StructuredPostal.TYPE_HOME, "work" to CommonDataKinds.StructuredPostal.TYPE_WORK,
    "other" to CommonDataKinds.StructuredPostal.TYPE_OTHER,
))

object WebsiteLabels : Labels(mapOf(
    "homepage" to CommonDataKinds.Website.TYPE_HOMEPAGE, "blog" to CommonDataKinds.Website.TYPE_BLOG,
    "profile" to CommonDataKinds.Website.TYPE_PROFILE, "home" to CommonDataKinds.Website.TYPE_HOME,
    "work" to CommonDataKinds.Website.TYPE_WORK, "ftp" to CommonDataKinds.Website.TYPE_FTP,
    "other" to CommonDataKinds.Website.TYPE_OTHER,
))

object EventLabels : Labels(mapOf(
    "anniversary" to CommonDataKinds.Event.TYPE_ANNIVERSARY, "other" to CommonDataKinds.Event.TYPE_OTHER,
    "birthday" to CommonDataKinds.Event.TYPE_BIRTHDAY,
))

object RelationLabels : Labels(mapOf(
    "assistant" to CommonDataKinds.Relation.TYPE_ASSISTANT, "brother" to CommonDataKinds.Relation.TYPE_BROTHER,
    "child" to CommonDataKinds.Relation.TYPE_CHILD, "domesticPartner" to CommonDataKinds.Relation.TYPE_DOMESTIC_PARTNER,
    "father" to CommonDataKinds.Relation.TYPE_FATHER, "friend" to CommonDataKinds.Relation.TYPE_FRIEND,
    "manager" to CommonDataKinds.Relation.TYPE_MANAGER, "mother" to CommonDataKinds.Relation.TYPE_MOTHER,
    "parent" to CommonDataKinds.Relation.TYPE_PARENT, "partner" to CommonDataKinds.Relation.TYPE_PARTNER,
    "referredBy" to CommonDataKinds.Relation.TYPE_REFERRED_BY, "relative" to CommonDataKinds.Relation.TYPE_RELATIVE,
    "sister" to CommonDataKinds.Relation.TYPE_SISTER, "spouse" to CommonDataKinds.Relation.TYPE_SPOUSE,
))

/** Social media is stored as Im rows: the pair is (PROTOCOL, CUSTOM_PROTOCOL). */
object ImLabels : Labels(mapOf(
    "aim" to CommonDataKinds.Im.PROTOCOL_AIM, "msn" to CommonDataKinds.Im.PROTOCOL_MSN,
    "yahoo" to CommonDataKinds.Im.PROTOCOL_YAHOO, "skype" to CommonDataKinds.Im.PROTOCOL_SKYPE,
    "qq" to CommonDataKinds.Im.PROTOCOL_QQ, "googleTalk" to CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK,
    "icq" to CommonDataKinds.Im.PROTOCOL_ICQ, "jabber" to CommonDataKinds.Im.PROTOCOL_JABBER,
    "netmeeting" to CommonDataKinds.Im.PROTOCOL_NETMEETING,
), CommonDataKinds.Im.PROTOCOL_CUSTOM)
