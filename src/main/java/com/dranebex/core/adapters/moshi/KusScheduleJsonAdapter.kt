/*
 * Moshi adapter that decodes a schedule from a JSON envelope. The data attributes become the
 * schedule, and its id and raw JSON are copied from the envelope. Entries in the envelope's
 * included list with the holiday type are decoded with a separate adapter and attached as the
 * schedule's holiday list.
 */
package com.dranebex.core.adapters.moshi

import com.dranebex.core.models.KusModelType
import com.dranebex.core.models.KusObjectBaseModel
import com.dranebex.core.models.KusSchedule
import com.dranebex.core.utils.log.KusLog
import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import java.io.IOException

@Suppress("UNUSED")
class KusScheduleJsonAdapter {
    @FromJson
    @Throws(IOException::class)
    fun fromJson(
        jsonReader: JsonReader,
        scheduleAdapter: JsonAdapter<KusSchedule?>,
        holidayAdapter: JsonAdapter<KusSchedule.KusHoliday?>,
        objectBaseModelAdapter: JsonAdapter<KusObjectBaseModel?>
    ): KusSchedule? {
        // One read gives a reusable tree that feeds the envelope parse, the holiday parsing and
        // rawJson.
        val jsonRaw = jsonReader.readJsonValue()
        val baseModel = objectBaseModelAdapter.fromJsonValue(jsonRaw)
        var schedule: KusSchedule? = null

        val data = baseModel?.data
        if (data != null && data.type == KusModelType.SCHEDULE) {
            schedule = scheduleAdapter.fromJsonValue(data.attributes)
            schedule?.id = data.id
            schedule?.rawJson = jsonRaw
            // Holidays arrive as separate included entries beside the schedule, not inside its
            // attributes.
            baseModel?.included?.let { includeModels ->
                val holidays = mutableListOf<KusSchedule.KusHoliday>()
                includeModels.forEach { includedModel ->
                    if (includedModel.type == KusModelType.HOLIDAY) {
                        val holiday = holidayAdapter.fromJsonValue(includedModel.attributes)
                        // A holiday whose attributes decode to null is dropped instead of added.
                        holiday?.let {
                            holidays.add(holiday)
                        }
                    }
                    // This runs inside the loop, so holidays is set only when included has at
                    // least one entry. If included is empty or absent, the field keeps whatever
                    // the schedule adapter produced.
                    schedule?.holidays = holidays
                }
            }
        } else {
            schedule = null
            KusLog.kusLogError(
                "Error in conversion of Model object. Expected Document type is: schedules. Returned Document type is: ${data?.type}")
        }
        return schedule
    }
}
