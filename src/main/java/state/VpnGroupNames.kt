/*
 * Display names of the VPN groups that the gateway has listed, by group id and by group name.
 */
package state

import ru.profitsi.vpn.vpn.api.VpnGroup

object VpnGroupNames {
    private val names = linkedMapOf<String, String>()

    /** Replaces the known groups with the gateway's latest list. */
    fun remember(groups: List<VpnGroup>) {
        names.clear()
        groups.forEach { names[it.id] = it.name }
    }

    fun groups(): List<VpnGroup> = names.map { (id, name) -> VpnGroup(id, name) }

    /** The display name for a group id, or null when the gateway never listed it. */
    fun defaultNameOrNull(groupId: String): String? = names[groupId]

    /** The display name for a group name: the listed one, else the name itself; null without a name. */
    @JvmName("defaultNameForGroupName")
    fun defaultNameOrNull(groupName: String?): String? = groupName?.let { names[it] ?: it }
}
