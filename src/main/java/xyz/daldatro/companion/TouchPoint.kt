package xyz.daldatro.companion

data class TouchPoint(val x: Float, val y: Float)

data class NormalizedTouchPoint(val x: Double, val y: Double)
