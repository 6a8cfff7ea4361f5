package net.daldetra.apcore.models

data class Point(val x: Int, val y: Int, val elevation: Float, val d: Float, val grade: Float, val gradeIndex: Int)
