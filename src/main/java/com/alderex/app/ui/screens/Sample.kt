package com.alderex.app.ui.screens

import java.time.LocalDate

/** One dated sample: values keyed by series label. */
internal data class Sample(val date: LocalDate, val stamp: String, val values: Map<String, Double>)
