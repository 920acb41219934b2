package es.lorvevio.buzoneo.ui

/**
 * Supervisor, manager, admin and owner roles, in any case, use the web panel; null is a worker.
 */
fun String?.isManagementRole(): Boolean =
    this?.lowercase() in listOf("supervisor", "manager", "admin", "owner")
