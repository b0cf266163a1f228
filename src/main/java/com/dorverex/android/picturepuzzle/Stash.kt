/*
 * Keeps four private raw strings and exposes each one only through a property whose getter passes
 * the raw value to EvaluateExpr.reProcess. Because these are custom getters and not stored values,
 * reProcess runs anew on every read and no result is cached. PictureActivity reads bpKey for
 * billing and droidID for ads.
 */
package com.dorverex.android.picturepuzzle

class Stash {
    private val expr = EvaluateExpr()

    // Sensitive informations are hidden here
    private val rawDroidID = "pn-ncc-cho-6545614155390239~8905985849"
    private val rawBpKey = "ZVVOVwNAOtxduxvT4j5ONDRSNNBPND3NZVVOPtXPNDRNwoc6LC8DCq70gt0m1mvgdPsz//rDvGpssmh4HIetc2wVzWYAc5v7ObmCBsc+AFER3ru4Ud5Jijk/XtAgQs92GWbjiWJZ47EfFfOs4Lg1M0edcDD6ZQwkgnfLa2rFTnf4SWsBkH8eK2ZGSG6liu0xU93pINlTm7QOelJgKPNk82NjapXcqU00LIvB5XsUnZDvLKOx98+UfVwNV+Ev5j0bHk4ZqPlT2ep6SuxtA9jj0KdKyeb50KsYGs7kAGxvsvwYwJB2UxZdjvn7A3qpXU0msFt7dADuzyf5D1SYX/sxrA8ITHrPNJVZbDY+yBEKoR3e1KWLKxg2v9oKz2eXHEqkgjVQNDNO"
    private val rawStoragePass = "6MCD43jvyse8q"
    private val rawFullPageAdID = "pn-ncc-cho-6545614155390239/3971008522"

    val droidID get() = expr.reProcess(rawDroidID)
    val bpKey get() = expr.reProcess(rawBpKey)
    val storagePass get() = expr.reProcess(rawStoragePass)
    val fullPageAdID get() = expr.reProcess(rawFullPageAdID)
}
