package com.alderex.app.ui.screens

import java.time.LocalDate

/** One dated sample: metric values keyed by metric name. */
internal data class Sample(val date: LocalDate, val stamp: String, val values: Map<String, Double>)
