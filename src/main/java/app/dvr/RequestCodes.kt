/*
 * Holds constant request codes that activity results are matched against.
 */
package app.dvr

object RequestCodes {

    const val REQUEST_PICK_FILES = 271


}
