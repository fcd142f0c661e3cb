/*
 * Checks how TriggerableContentController decides whether an action fires a campaign, with no
 * session and no host Activity. Each Campaign counts its trigger calls and is added to the
 * controller when it is built from JSON trigger data. The tests then pass attributes, events or
 * regions to handleTriggerAction and check how often each campaign fired. They cover each data
 * type and operator, the quota and cooldown limits, and the rule that every event attribute and
 * region metadata entry must match.
 */
package io.userwise.userwise_sdk

import io.userwise.userwise_sdk.AttributableDataType.BOOLEAN
import io.userwise.userwise_sdk.AttributableDataType.DATETIME
import io.userwise.userwise_sdk.AttributableDataType.FLOAT
import io.userwise.userwise_sdk.AttributableDataType.INTEGER
import io.userwise.userwise_sdk.AttributableDataType.STRING
import io.userwise.userwise_sdk.internal.triggers.TriggerData
import io.userwise.userwise_sdk.internal.triggers.Triggerable
import io.userwise.userwise_sdk.internal.triggers.TriggerableContentController
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that decide whether an action triggers a campaign. */
@RunWith(RobolectricTestRunner::class)
class TriggerRulesTest {
    /**
     * fired counts trigger() calls; every campaign reports the same impression id.
     */
    private class Campaign(override val triggerData: TriggerData) : Triggerable {
        var fired = 0
        override fun trigger() { fired++ }
        override fun getTriggerableImpressionId() = "impression"
    }

    /**
     * Built on the UserWise object directly; this class doesn't extend SdkTest, so no session is
     * started.
     */
    private val controller = TriggerableContentController(UserWise)

    /**
     * The default quota of 9 total and 9 per session keeps quotas from blocking the rule cases.
     */
    private fun campaign(type: String, logic: String, quota: String = """{"total_remaining_triggers": 9, "session_remaining_triggers": 9}""") =
        Campaign(TriggerData.fromJSONObject(JSONObject("""{"type": "$type", "logic": $logic, "quota": $quota}"""))!!)
            .also { controller.addTriggerable(it) }

    /**
     * Every rule names attribute "a", so only the last case, which uses "b", fails on the name.
     */
    private fun attributeRule(dataType: String, operator: String, values: String) =
        """{"attribute_name": "a", "operator": "$operator", "data_type": "$dataType", "values": $values}"""

    @Test
    fun eachDataTypeAndOperator() {
        // The expected results pin the boundaries. greater_than [5] with 5 is false (strict), and
        // between [1, 5] with 5 is true (inclusive). An integer rule with 5L is false, so a Long
        // does not count as integer. A float rule with the Int 3 is true. A string greater_than is
        // false. Datetimes match when "Z" and "+00:00" name the same instant, and an unparseable
        // "yesterday" is false. An unknown data type such as "color" is false.
        val cases = listOf(
            Triple(attributeRule("integer", "equal", "[4, 5]"), PlayerAttribute("a", INTEGER, 5), true),
            Triple(attributeRule("integer", "greater_than", "[5]"), PlayerAttribute("a", INTEGER, 5), false),
            Triple(attributeRule("integer", "less_than", "[5]"), PlayerAttribute("a", INTEGER, 4), true),
            Triple(attributeRule("integer", "between", "[1, 5]"), PlayerAttribute("a", INTEGER, 5), true),
            Triple(attributeRule("integer", "between", "[1, 5]"), PlayerAttribute("a", INTEGER, 6), false),
            Triple(attributeRule("integer", "equal", "[5]"), PlayerAttribute("a", INTEGER, 5L), false),
            Triple(attributeRule("float", "equal", "[2.5]"), PlayerAttribute("a", FLOAT, 2.5f), true),
            Triple(attributeRule("float", "greater_than", "[2.5]"), PlayerAttribute("a", FLOAT, 3), true),
            Triple(attributeRule("float", "between", "[1, 3]"), PlayerAttribute("a", FLOAT, 2.0), true),
            Triple(attributeRule("float", "between", "[1, 2.5]"), PlayerAttribute("a", FLOAT, 2.0), true),
            Triple(attributeRule("float", "less_than", "[1.5]"), PlayerAttribute("a", FLOAT, 2.0), false),
            Triple(attributeRule("string", "equal", """["gold", "silver"]"""), PlayerAttribute("a", STRING, "silver"), true),
            Triple(attributeRule("string", "contain", """["old"]"""), PlayerAttribute("a", STRING, "golden"), true),
            Triple(attributeRule("string", "contain", """["old"]"""), PlayerAttribute("a", STRING, "new"), false),
            Triple(attributeRule("string", "greater_than", """["a"]"""), PlayerAttribute("a", STRING, "b"), false),
            Triple(attributeRule("boolean", "equal", "[true]"), PlayerAttribute("a", BOOLEAN, true), true),
            Triple(attributeRule("boolean", "equal", "[true]"), PlayerAttribute("a", BOOLEAN, false), false),
            Triple(attributeRule("datetime", "equal", """["2024-05-01T10:00:00Z"]"""), PlayerAttribute("a", DATETIME, "2024-05-01T10:00:00+00:00"), true),
            Triple(attributeRule("datetime", "greater_than", """["2024-05-01T10:00:00Z"]"""), PlayerAttribute("a", DATETIME, "2024-05-02T10:00:00Z"), true),
            Triple(attributeRule("datetime", "less_than", """["2024-05-01T10:00:00Z"]"""), PlayerAttribute("a", DATETIME, "2024-05-02T10:00:00Z"), false),
            Triple(attributeRule("datetime", "between", """["2024-05-01T00:00:00Z", "2024-05-03T00:00:00Z"]"""), PlayerAttribute("a", DATETIME, "2024-05-02T10:00:00Z"), true),
            Triple(attributeRule("datetime", "equal", """["yesterday"]"""), PlayerAttribute("a", DATETIME, "2024-05-02T10:00:00Z"), false),
            Triple(attributeRule("color", "equal", """["red"]"""), PlayerAttribute("a", STRING, "red"), false),
            Triple(attributeRule("string", "equal", """["red"]"""), PlayerAttribute("b", STRING, "red"), false),
        )
        // Each case builds its own Campaign and sends one action, so fired counts only that case's
        // trigger.
        for ((logic, attribute, expected) in cases) {
            val campaign = campaign("attribute_trigger", logic)
            controller.handleTriggerAction(attribute)
            assertEquals("$logic with ${attribute.value}", if (expected) 1 else 0, campaign.fired)
            controller.resetTriggerables()
        }
    }

    @Test
    fun quotaAndCooldown() {
        val logic = attributeRule("boolean", "equal", "[true]")
        val vip = PlayerAttribute("a", BOOLEAN, true)
        // The campaigns differ only in quota: no session triggers left, one total trigger left, a
        // cooldown with no earlier trigger, and a cooldown that last fired in 2020.
        val noSessionTriggers = campaign("attribute_trigger", logic, """{"total_remaining_triggers": 3, "session_remaining_triggers": 0}""")
        val once = campaign("attribute_trigger", logic, """{"total_remaining_triggers": 1, "session_remaining_triggers": 3}""")
        val coolingDown = campaign("attribute_trigger", logic, """{"total_remaining_triggers": 3, "session_remaining_triggers": 3, "trigger_cooldown_seconds": 60}""")
        val cooledDown = campaign("attribute_trigger", logic, """{"total_remaining_triggers": 3, "session_remaining_triggers": 3,
            "trigger_cooldown_seconds": 60, "latest_triggered_action_timestamp": "2020-01-01T00:00:00Z"}""")

        // The first action fires 3 campaigns (once, coolingDown, cooledDown); noSessionTriggers is
        // held back by its session quota of 0.
        assertEquals(3, controller.handleTriggerAction(vip).size)
        // A second action fires none of them: once has used its only total trigger, and both
        // cooldown campaigns fired just now, so they are within their 60 seconds.
        controller.handleTriggerAction(vip)

        assertEquals(0, noSessionTriggers.fired)
        assertEquals(1, once.fired)
        // removeTriggerable returns false for once, whose single total trigger is spent.
        assertEquals(false, controller.removeTriggerable(once))
        assertEquals(1, coolingDown.fired)
        // Firing once lowers the total from 3 to 2.
        assertEquals(2, coolingDown.triggerData.quota.totalRemainingTriggers)
        assertEquals(1, cooledDown.fired)
    }

    @Test
    fun eventAttributesAndRegionMetadataMustAllMatch() {
        // bare names only the event id; withRule also needs attribute a equal to 3.
        val bare = campaign("event_trigger", """{"external_event_id": "win"}""")
        val withRule = campaign("event_trigger", """{"external_event_id": "win", "event_attributes": [${attributeRule("integer", "equal", "[3]")}]}""")
        controller.handleTriggerAction(PlayerEvent("win"))
        // The attribute matches, but the event id "lose" does not, so neither campaign fires.
        controller.handleTriggerAction(PlayerEvent("lose", listOf(PlayerEventAttribute("a", INTEGER, 3))))
        assertEquals(1, bare.fired)
        assertEquals(0, withRule.fired)
        controller.handleTriggerAction(PlayerEvent("win", listOf(PlayerEventAttribute("a", INTEGER, 3))))
        assertEquals(1, withRule.fired)

        val metadataRule = """{"metadata_name": "a", "operator": "equal", "data_type": "string", "values": ["north"]}"""
        val region = campaign("region_trigger", """{"region_name": "castle", "metadata": [$metadataRule]}""")
        // A region with no metadata, or with a = "south", does not fire a campaign that requires a
        // = "north".
        controller.handleTriggerAction(Region("castle"))
        controller.handleTriggerAction(Region("castle", listOf(RegionMetadata("a", STRING, "south"))))
        assertEquals(0, region.fired)
        controller.handleTriggerAction(Region("castle", listOf(RegionMetadata("a", STRING, "north"))))
        assertEquals(1, region.fired)
    }
}
