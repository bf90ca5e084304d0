/*
 * Converts KusChatSetting objects to and from JSON with Moshi, one JSON object per setting.
 * fromJson matches each key against the options table and stores its value in a local variable
 * chosen by the key's position there. It then builds the object through a cached reflective
 * constructor, which also receives a bit mask saying which defaulted parameter was absent. toJson
 * writes every property back under the same keys, so its output can be read again by fromJson. The
 * child adapters are looked up once from the Moshi instance passed in and are shared by both
 * directions.
 */
package com.dranebex.core.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class KusChatSettingJsonAdapter(moshi: Moshi) : JsonAdapter<KusChatSetting>() {
    /**
     * selectName returns a key's position in this list, and the when branches in fromJson are
     * keyed on those positions, so reordering or inserting a name here shifts every branch; for
     * example "offhoursDisplay" at position 10 feeds the availability variable, not a field of
     * that name.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "widgetType", "teamName", "teamIconUrl", "greeting", "activeForm", "activeAssistant", "enabled", "kbId", "brandId", "offhoursDisplay", "offhoursImageUrl", "offhoursMessage", "waitMessage", "closableChat", "singleSessionChat", "noHistory", "showBrandingIdentifier", "showTypingIndicatorCustomerWeb", "showTypingIndicatorWeb", "sharedPubNubKeySet", "orgPubNubKeysets", "rawJson")

    /**
     * One nullable String adapter serves all ten optional string keys; the last argument is the
     * field name Moshi uses in its error messages.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "id")

    private val kusWidgetTypeAdapter: JsonAdapter<KusWidgetType> = moshi.adapter(KusWidgetType::class.java, emptySet(), "widgetType")

    /**
     * Used for teamName, which must not be null: fromJson turns a JSON null here into an
     * unexpectedNull error instead of storing it.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "teamName")

    /**
     * Shared by the seven required Boolean keys: enabled, closableChat, singleSessionChat,
     * noHistory and the three show flags.
     */
    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(), "enabled")

    /**
     * Reads and writes the availability property, which travels under the JSON key
     * offhoursDisplay.
     */
    private val kusChatAvailabilityAdapter: JsonAdapter<KusChatAvailability> = moshi.adapter(KusChatAvailability::class.java, emptySet(), "availability")

    private val pubNubKeySetAdapter: JsonAdapter<KusChatSetting.PubNubKeySet> = moshi.adapter(KusChatSetting.PubNubKeySet::class.java, emptySet(), "sharedPubNubKeySet")

    private val nullableListOfPubNubKeySetAdapter: JsonAdapter<List<KusChatSetting.PubNubKeySet>?> =
            moshi.adapter(Types.newParameterizedType(List::class.java,
                    KusChatSetting.PubNubKeySet::class.java), emptySet(), "orgPubNubKeysets")

    /**
     * Moshi's adapter for Any yields maps, lists, strings, Doubles, booleans or null, so rawJson
     * holds the value as a generic tree.
     */
    private val nullableAnyAdapter: JsonAdapter<Any?> = moshi.adapter(Any::class.java, emptySet(), "rawJson")

    @Volatile
    private var constructorRef: Constructor<KusChatSetting>? = null

    /**
     * The capacity 36 is the exact length of "GeneratedJsonAdapter(KusChatSetting)": 21 + 14 + 1
     * characters.
     */
    override fun toString(): String = buildString(36) {
        append("GeneratedJsonAdapter(").append("KusChatSetting").append(')')
    }

    /**
     * Every local starts as null, meaning "not seen yet". Explicit nulls in required keys fail
     * inside the loop, and required keys that never appeared fail after the loop, when the
     * constructor arguments are assembled.
     */
    override fun fromJson(reader: JsonReader): KusChatSetting {
        var id: String? = null
        var widgetType: KusWidgetType? = null
        var teamName: String? = null
        var teamIconUrl: String? = null
        var greeting: String? = null
        var activeForm: String? = null
        var activeAssistant: String? = null
        var enabled: Boolean? = null
        var kbId: String? = null
        var brandId: String? = null
        var availability: KusChatAvailability? = null
        var offhoursImageUrl: String? = null
        var offhoursMessage: String? = null
        var waitMessage: String? = null
        var closableChat: Boolean? = null
        var singleSessionChat: Boolean? = null
        var noHistory: Boolean? = null
        var showBrandingIdentifier: Boolean? = null
        var showTypingIndicatorCustomerWeb: Boolean? = null
        var showTypingIndicatorWeb: Boolean? = null
        var sharedPubNubKeySet: KusChatSetting.PubNubKeySet? = null
        var orgPubNubKeysets: List<KusChatSetting.PubNubKeySet>? = null
        var rawJson: Any? = null
        // Starts with every bit set; a set bit tells the synthetic constructor to use the
        // parameter's own default value.
        var mask = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Unknown keys give -1 without consuming the name, which is why that branch calls
            // skipName before skipValue.
            when (reader.selectName(options)) {
                // Optional keys accept JSON null and store it; if a key repeats, the later value
                // overwrites the earlier one.
                0 -> id = nullableStringAdapter.fromJson(reader)
                1 -> {
                    // Required keys reject an explicit null at once; a key that is simply missing
                    // is reported later by missingProperty.
                    widgetType = kusWidgetTypeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("widgetType", "widgetType", reader)
                }
                2 -> {
                    teamName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("teamName", "teamName", reader)
                }
                3 -> teamIconUrl = nullableStringAdapter.fromJson(reader)
                4 -> greeting = nullableStringAdapter.fromJson(reader)
                5 -> activeForm = nullableStringAdapter.fromJson(reader)
                6 -> activeAssistant = nullableStringAdapter.fromJson(reader)
                7 -> {
                    enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled", "enabled", reader)
                }
                8 -> kbId = nullableStringAdapter.fromJson(reader)
                9 -> brandId = nullableStringAdapter.fromJson(reader)
                10 -> {
                    // The error names the property availability and the JSON key offhoursDisplay,
                    // since the two differ.
                    availability = kusChatAvailabilityAdapter.fromJson(reader) ?: throw Util.unexpectedNull("availability", "offhoursDisplay",
                            reader)
                    // 0xfffffbff clears only bit 10 (value 1024), the eleventh constructor
                    // parameter, availability, so the value just read is used. If the key never
                    // appears, the bit stays set and the constructor fills in its default while
                    // ignoring the null passed.
                    mask = mask and 0xfffffbff.toInt()
                }
                11 -> offhoursImageUrl = nullableStringAdapter.fromJson(reader)
                12 -> offhoursMessage = nullableStringAdapter.fromJson(reader)
                13 -> waitMessage = nullableStringAdapter.fromJson(reader)
                14 -> {
                    closableChat = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("closableChat", "closableChat", reader)
                }
                15 -> {
                    singleSessionChat = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("singleSessionChat", "singleSessionChat",
                            reader)
                }
                16 -> {
                    noHistory = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("noHistory", "noHistory", reader)
                }
                17 -> {
                    showBrandingIdentifier = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("showBrandingIdentifier",
                            "showBrandingIdentifier", reader)
                }
                18 -> {
                    showTypingIndicatorCustomerWeb = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("showTypingIndicatorCustomerWeb",
                            "showTypingIndicatorCustomerWeb", reader)
                }
                19 -> {
                    showTypingIndicatorWeb = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("showTypingIndicatorWeb",
                            "showTypingIndicatorWeb", reader)
                }
                20 -> {
                    // sharedPubNubKeySet is required as well, unlike orgPubNubKeysets just below,
                    // where a null list or a missing key both leave the variable null.
                    sharedPubNubKeySet = pubNubKeySetAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sharedPubNubKeySet",
                            "sharedPubNubKeySet", reader)
                }
                21 -> orgPubNubKeysets = nullableListOfPubNubKeySetAdapter.fromJson(reader)
                22 -> rawJson = nullableAnyAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Consumes the closing brace so the reader is positioned after this object for whoever
        // reads next.
        reader.endObject()
        // The parameter list must match the Kotlin synthetic default constructor exactly: the 23
        // properties in declaration order, then the Int mask, then the default-constructor marker
        // type. Otherwise getDeclaredConstructor throws NoSuchMethodException.
        val localConstructor: Constructor<KusChatSetting> = this.constructorRef ?: KusChatSetting::class.java.getDeclaredConstructor(String::class.java, KusWidgetType::class.java, String::class.java, String::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.java, String::class.java, String::class.java, KusChatAvailability::class.java, String::class.java, String::class.java, String::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java, Boolean::class.java, KusChatSetting.PubNubKeySet::class.java, List::class.java, Any::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
            this.constructorRef = it
        }
        // Arguments follow the same 23-slot order as the lookup above; the trailing null fills the
        // marker slot, which exists only to give the synthetic constructor a distinct signature.
        return localConstructor.newInstance(
                id,
                widgetType ?: throw Util.missingProperty("widgetType", "widgetType", reader),
                teamName ?: throw Util.missingProperty("teamName", "teamName", reader),
                teamIconUrl,
                greeting,
                activeForm,
                activeAssistant,
                enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
                kbId,
                brandId,
                availability,
                offhoursImageUrl,
                offhoursMessage,
                waitMessage,
                closableChat ?: throw Util.missingProperty("closableChat", "closableChat", reader),
                singleSessionChat ?: throw Util.missingProperty("singleSessionChat", "singleSessionChat", reader),
                noHistory ?: throw Util.missingProperty("noHistory", "noHistory", reader),
                showBrandingIdentifier ?: throw Util.missingProperty("showBrandingIdentifier",
                        "showBrandingIdentifier", reader),
                showTypingIndicatorCustomerWeb ?: throw Util.missingProperty("showTypingIndicatorCustomerWeb",
                        "showTypingIndicatorCustomerWeb", reader),
                showTypingIndicatorWeb ?: throw Util.missingProperty("showTypingIndicatorWeb",
                        "showTypingIndicatorWeb", reader),
                sharedPubNubKeySet ?: throw Util.missingProperty("sharedPubNubKeySet",
                        "sharedPubNubKeySet", reader),
                orgPubNubKeysets,
                rawJson,
                mask,
                null
        )
    }

    /**
     * Writes all 23 properties in a fixed order, using the same keys that the options table reads.
     * With Moshi's default writer settings, null values and their names are left out unless
     * serializeNulls is enabled.
     */
    override fun toJson(writer: JsonWriter, value: KusChatSetting?) {
        if (value == null) {
            // A null setting cannot be written as an object; callers wanting JSON null wrap this
            // adapter with nullSafe().
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        nullableStringAdapter.toJson(writer, value.id)
        writer.name("widgetType")
        kusWidgetTypeAdapter.toJson(writer, value.widgetType)
        writer.name("teamName")
        stringAdapter.toJson(writer, value.teamName)
        writer.name("teamIconUrl")
        nullableStringAdapter.toJson(writer, value.teamIconUrl)
        writer.name("greeting")
        nullableStringAdapter.toJson(writer, value.greeting)
        writer.name("activeForm")
        // The property is activeFormId but the key is activeForm, matching what fromJson expects
        // at position 5.
        nullableStringAdapter.toJson(writer, value.activeFormId)
        writer.name("activeAssistant")
        nullableStringAdapter.toJson(writer, value.activeAssistant)
        writer.name("enabled")
        booleanAdapter.toJson(writer, value.enabled)
        writer.name("kbId")
        nullableStringAdapter.toJson(writer, value.kbId)
        writer.name("brandId")
        nullableStringAdapter.toJson(writer, value.brandId)
        // availability goes out under offhoursDisplay, mirroring position 10 on the read side.
        writer.name("offhoursDisplay")
        kusChatAvailabilityAdapter.toJson(writer, value.availability)
        writer.name("offhoursImageUrl")
        // The properties are spelled offHours while the keys use offhours in lower case; the keys
        // must stay as they are to match the options table.
        nullableStringAdapter.toJson(writer, value.offHoursImageUrl)
        writer.name("offhoursMessage")
        nullableStringAdapter.toJson(writer, value.offHoursMessage)
        writer.name("waitMessage")
        nullableStringAdapter.toJson(writer, value.waitMessage)
        writer.name("closableChat")
        booleanAdapter.toJson(writer, value.closableChat)
        writer.name("singleSessionChat")
        booleanAdapter.toJson(writer, value.singleSessionChat)
        writer.name("noHistory")
        booleanAdapter.toJson(writer, value.noHistory)
        writer.name("showBrandingIdentifier")
        booleanAdapter.toJson(writer, value.showBrandingIdentifier)
        writer.name("showTypingIndicatorCustomerWeb")
        booleanAdapter.toJson(writer, value.showTypingIndicatorCustomerWeb)
        writer.name("showTypingIndicatorWeb")
        booleanAdapter.toJson(writer, value.showTypingIndicatorWeb)
        writer.name("sharedPubNubKeySet")
        pubNubKeySetAdapter.toJson(writer, value.sharedPubNubKeySet)
        writer.name("orgPubNubKeysets")
        nullableListOfPubNubKeySetAdapter.toJson(writer, value.orgPubNubKeysets)
        writer.name("rawJson")
        nullableAnyAdapter.toJson(writer, value.rawJson)
        writer.endObject()
    }
}
