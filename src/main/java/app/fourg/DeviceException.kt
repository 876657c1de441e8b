package app.fourg

/** Exception carrying a device error code and reason. */
class DeviceException(message: String, val code: Int = -1, val reason: String = "") :
    Exception(message)
