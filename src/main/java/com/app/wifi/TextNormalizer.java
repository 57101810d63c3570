/*
 * Replaces accented and Greek letters with look-alike characters so the text may need fewer SMS
 * parts. transliterate pairs greekChars and latinChars by index, so character k of the first
 * becomes character k of the second.
 */
package com.app.wifi;

import android.telephony.SmsMessage;

public final class TextNormalizer
{
    public static String greekChars =
            "αβγδεζηθικλμνξοπρσςτυφχψωάέήίόύώϊϋΐΰΑΒΕΖΗΙΚΜΝΟΡΤΥΧΆΈΉΊΌΏΪΫŰűŐőąćęłńśźżĄĆĘŁŃŚŹŻÀÂÃÈÊÌÎÒÕÙÛâãêîõúûçěščřžďťňáíéóýůĚŠČŘŽĎŤŇÁÉÍÓÝÚŮŕĺľôŔĹĽÔÏïëË";

    public static String latinChars =
            "ABΓΔEZHΘIKΛMNΞOΠPΣΣTYΦXΨΩAEHIOYΩIYIYABEZHIKMNOPTYXAEHIOΩIYÜüÖöacelnszzACELNSZZAAAEEIIOOUUaaeiouucescrzdtnaieoyuESCRZDTNAEIOYUUrlloRLLOIIee";

    public static String transliterate(String source)
    {
        // Only replace characters when the text does not fit into a single SMS part
        if (SmsMessage.calculateLength(source, false)[0] != 1)
        {
            // Each pass replaces every occurrence of one character; replaceAll reads it as a
            // regular expression, which matches only itself since none of these characters is a
            // regex metacharacter.
            for (int k = 0; k < greekChars.length(); ++k)
                source = source.replaceAll(greekChars.substring(k, k+1), latinChars.substring(k, k+1));
        }
        return source;
    }
}
