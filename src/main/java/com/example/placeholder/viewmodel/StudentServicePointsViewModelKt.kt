package com.example.placeholder.viewmodel

/**
 * Permission key canManage checks on the current session before allowing corrections.
 */
const val STUDENT_POINTS_MANAGE_PERMISSION = "student-points.manage"
