package com.example.vibesensing

/** Holds the sampling rate and the raw-RPM callback that MainActivity builds it with. */
class RpmAnalyzer(val samplingRate: Double, val callback: (Double) -> Unit)
