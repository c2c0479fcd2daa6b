package com.example.placeholder.data.models

/** Approval warnings have the same shape as preparation warnings. */
typealias ApprovePlannedRouteWarning = PreparePlannedRouteWarning
