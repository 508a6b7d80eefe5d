/*
 * Holds the free-text extras sent along with a report.
 */
package com.ralvovex.valigate.model

data class ReportExtras(
    val pointOfSale: String,
    val comment: String,
    val contact: String
)
