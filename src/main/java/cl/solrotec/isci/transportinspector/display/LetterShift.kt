/*
 * Shifts every ASCII letter one place forward in the alphabet, wrapping within its case, and
 * leaves all other characters as they are.
 */
package cl.solrotec.isci.transportinspector.display

class LetterShift {
    companion object {

        fun shift(carrier: String): String {
            return rotate(carrier, 1);
        }

        private fun rotate(s: String, key: Int): String {
            // Keys are taken modulo 26, so a key of 0 or 26 returns the input unchanged.
            val lkey = key % 26
            if(lkey == 0) return s
            val chars: CharArray = CharArray(s.length)
            for (i in s.indices) {
                var c = s[i].code
                if (c in 65..90) {
                    c += lkey
                    // Wraps past the end: 'Z' (90) plus 1 gives 91, minus 26 gives 65, 'A';
                    // likewise 'z' becomes 'a'.
                    if (c > 90) {
                        c -= 26
                    }
                } else if (c in 97..122) {
                    c += lkey
                    if (c > 122) {
                        c -= 26
                    }
                }
                chars[i] = c.toChar()
            }
            return String(chars)
        }

    }
}
