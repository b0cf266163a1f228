package com.dorverex.android.picturepuzzle

/**
 * Rotates ASCII letters by 13 and digits by 5. Each rotation is its own inverse, so one call both
 * encodes and decodes, e.g. "Az7" becomes "Nm2" and back.
 */
class EvaluateExpr{

    fun reProcess(word: String): String{

        var result: String = ""
        var ret: String = ""

        for (iterator in word.indices)
        //Loops through the characters and rotates letters by 13 and digits by 5
        {
            val ch = word[iterator]
            var charIdentified = false

            //Checks for Upper Case Letters
            if ('A' <= ch && 'Z' >= ch) {
                charIdentified = true
                if (ch <= 'M')
                    // Char plus Int yields a Char, so 'C' + 13 is 'P'.
                    result += (ch + 13).toString()
                else
                    result += (ch - 13).toString()
            }

            //Checks for Lower Case Letters
            if (!charIdentified && ('a' <= ch && 'z' >= ch)) {
                charIdentified = true
                if (ch <= 'm')
                    result += (ch + 13).toString()
                else
                    result += (ch - 13).toString()
            }

            //Checks for Numbers
            if (!charIdentified && ('0' <= ch && '9' >= ch)) {
                charIdentified = true
                if (ch <= '4')
                    result += (ch + 5).toString()
                else
                    result += (ch - 5).toString()
            }

            //Assigns the existing charater when its NOT a Upper Case, Lower Case and Numbers
            if (!charIdentified)
                result += ch
            ret = result
        }

        // An empty word skips the loop and returns "".
        return ret
    }

}
