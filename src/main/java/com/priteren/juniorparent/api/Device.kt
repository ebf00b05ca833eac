/*
 * Four fixed integer constants, valued one to four, read through an instance.
 */
package com.priteren.juniorparent.api

class Device {
    val 寶盒 = 1
    val Android = 2
    val IOS = 3
    val Web = 4
}
