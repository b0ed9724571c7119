package com.example.easy_rtk_connect

/** The receiver groups of step 1, each with the device names shown under it; the group decides how step 2 connects. */
enum class DeviceGroup(val title: String, val deviceNames: List<String>) {
    // Step 2 lists the phone's paired devices and reports the chosen one's address.
    BLUETOOTH("블루투스 GNSS 수신기", listOf("RTK GNSS 수신기", "GNSS 스마트 안테나")),
    // Step 2 goes on with an empty address: the service then only relays from the caster.
    NONE("외부 수신기 없음", listOf("보정 데이터만 중계"))
}
