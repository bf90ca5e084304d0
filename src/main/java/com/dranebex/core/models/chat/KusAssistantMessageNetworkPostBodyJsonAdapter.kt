/*
 * Converts KusAssistantMessageNetworkPostBody to and from a JSON object. fromJson matches each
 * name to an index and stores the value. It records which optional fields appeared in a bitmask
 * and rejects a null or missing session or body. It then builds the object through the Kotlin
 * default-arguments constructor, found by reflection and cached in constructorRef. toJson writes
 * all eight fields in declaration order.
 */
package com.dranebex.core.models.chat

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class KusAssistantMessageNetworkPostBodyJsonAdapter(moshi: Moshi) :
    JsonAdapter<KusAssistantMessageNetworkPostBody>() {
  /**
   * The order of these names gives the indexes 0 to 7 that selectName returns in fromJson, so
   * reordering them changes which branch reads which field.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("assistant", "dialog", "node",
      "initialMessages", "session", "body", "lastDeflection", "payload")

  /**
   * One nullable string adapter is shared by assistant, dialog, node and payload.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "assistant")

  private val nullableListOfAnyAdapter: JsonAdapter<List<Any>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Any::class.java), emptySet(),
      "initialMessages")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "session")

  private val nullableKusKbLastDeflectionDataAdapter: JsonAdapter<KusKbLastDeflectionData?> =
      moshi.adapter(KusKbLastDeflectionData::class.java, emptySet(), "lastDeflection")

  /**
   * The field is volatile so a constructor looked up on one thread is visible to others; a race
   * only repeats the lookup.
   */
  @Volatile
  private var constructorRef: Constructor<KusAssistantMessageNetworkPostBody>? = null

  override fun toString(): String = buildString(56) {
      append("GeneratedJsonAdapter(").append("KusAssistantMessageNetworkPostBody").append(')')
    }

  public override fun fromJson(reader: JsonReader): KusAssistantMessageNetworkPostBody? =
      reader.run {
    var assistant: String? = null
    var dialog: String? = null
    var node: String? = null
    var initialMessages: List<Any>? = null
    var session: String? = null
    var body: String? = null
    var lastDeflection: KusKbLastDeflectionData? = null
    var payload: String? = null
    // A set bit n tells the constructor to use parameter n's default value. Reading that field
    // clears the bit. For example, if only dialog is read, bit 1 is cleared and mask0 becomes
    // 0xfffffffd.
    var mask0 = -1
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        0 -> {
          assistant = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          dialog = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          node = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          initialMessages = nullableListOfAnyAdapter.fromJson(this)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        // Session and body never clear a bit because they have no default. An explicit JSON null
        // throws here, while an absent key throws later at construction.
        4 -> session = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("session",
            "session", this)
        5 -> body = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("body", "body", this)
        6 -> {
          lastDeflection = nullableKusKbLastDeflectionDataAdapter.fromJson(this)
          // lastDeflection is parameter 6, so it clears bit 6 (0x40). Bits 4 and 5 are the
          // positions of session and body.
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          payload = nullableStringAdapter.fromJson(this)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          skipName()
          // The value is skipped along with the name, which keeps the reader positioned at the
          // next name.
          skipValue()
        }
      }
    }
    endObject()
    val localConstructorRef = constructorRef
    val constructor: Constructor<KusAssistantMessageNetworkPostBody> =
        if (localConstructorRef == null) {
      // The parameter types follow the defaults constructor: the eight properties, then the int
      // bitmask, then the marker type, which receives null below.
      val newConstructor = KusAssistantMessageNetworkPostBody::class.java.getDeclaredConstructor(
          String::class.java, String::class.java, String::class.java, List::class.java,
          String::class.java, String::class.java, KusKbLastDeflectionData::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
      constructorRef = newConstructor
      newConstructor
    }
    else {
      localConstructorRef
    }
    // Any optional parameter whose bit is still set receives its declared null default, whatever
    // value is passed for it here.
    return@run constructor.newInstance(
        assistant,
        dialog,
        node,
        initialMessages,
        session ?: throw Util.missingProperty("session", "session", this),
        body ?: throw Util.missingProperty("body", "body", this),
        lastDeflection,
        payload,
        mask0,
        null
    )
  }

  public override fun toJson(writer: JsonWriter, value: KusAssistantMessageNetworkPostBody?): Unit {
    // This adapter does not accept a null object itself; nullable values need the nullSafe
    // wrapper.
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.run {
      beginObject()
      name("assistant")
      nullableStringAdapter.toJson(writer, value.assistant)
      name("dialog")
      nullableStringAdapter.toJson(writer, value.dialog)
      name("node")
      nullableStringAdapter.toJson(writer, value.node)
      name("initialMessages")
      nullableListOfAnyAdapter.toJson(writer, value.initialMessages)
      name("session")
      stringAdapter.toJson(writer, value.session)
      name("body")
      stringAdapter.toJson(writer, value.body)
      name("lastDeflection")
      nullableKusKbLastDeflectionDataAdapter.toJson(writer, value.lastDeflection)
      name("payload")
      nullableStringAdapter.toJson(writer, value.payload)
      endObject()
    }
  }
}
