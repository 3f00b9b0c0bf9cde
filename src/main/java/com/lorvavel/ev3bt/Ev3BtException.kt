package com.lorvavel.ev3bt

/** A failure of the Bluetooth bridge, with a message for the app. */
class Ev3BtException(message: String) : Exception(message)
