package com.example.easy_rtk_connect

/** The receiver's state that RtkService reads from its NMEA: fix status, altitude and the GST errors. */
data class RtkStatusInfo(
    val statText: String = "대기 중",
    val alt: String = "0.000",
    val hrms: String = "0.000",
    val vrms: String = "0.000"
)
