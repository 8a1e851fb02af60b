/*
 * Pairs a display name with an integer value; toString prints the value, then the name.
 */
package com.jalnotro.lovewebservices.objects

class PickerOption(var name:String?, var value:Int){
    override fun toString(): String {
        return "$value $name"
    }
}
