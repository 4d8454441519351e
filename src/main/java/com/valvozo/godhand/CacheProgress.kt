/*
 * Immutable progress snapshot: percent, stage title, log line, completion and error flags.
 */
package com.valvozo.godhand

data class CacheProgress(
    val percent    : Int,
    val stageTitle : String,
    val logLine    : String,
    val isComplete : Boolean = false,
    val isError    : Boolean = false,
)
