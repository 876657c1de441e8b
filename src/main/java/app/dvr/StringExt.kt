/*
 * String helpers for finding any of several substrings, cutting text between delimiters,
 * capitalizing words and building clickable blue spans for regex matches. substringAfter and
 * substringBefore both route through substringBetween, where an empty delimiter stands for the
 * string's start or end.
 */
package app.dvr

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import java.util.Locale
import java.util.regex.Pattern

/**
 * 字符串中是否包含集合中的字符串
 * @receiver CharSequence
 * @param other Set<String>
 * @return Boolean
 */
fun CharSequence.containsAny(other: Set<String>, ignoreCase: Boolean = false): Boolean {
    // Stops at the first hit. An empty collection gives false, while an empty element matches any
    // receiver.
    other.forEach { if (this.contains(it, ignoreCase)) return true }
    return false
}

fun CharSequence.containsAnyArray(other: Array<String>, ignoreCase: Boolean = false): Boolean {
    other.forEach { if (this.contains(it, ignoreCase)) return true }
    return false
}

fun String.substringAfter(char: String): String {
    return substringBetween(char, "")
}

fun String.substringBefore(char: String): String {
    return substringBetween("", char)
}

fun String.substringBetween(start: String, end: String): String {
    // Example: "a[b]c" with "[" and "]" gives from 1 and to 3, and returns "b". A missing
    // delimiter yields an empty result rather than the whole string.
    val from = if (start.isEmpty()) 0 else indexOf(start).takeIf { it >= 0 } ?: return ""
    // The end is searched only after the start delimiter, so "x]a[b]" still yields "b".
    val to = if (end.isEmpty()) length else indexOf(end, from + start.length).takeIf { it >= 0 } ?: return ""
    return substring(from + start.length, to)
}

/**
 * 单词首字母大写
 */
fun String.capitalize(): String {
    val word = StringBuilder()
    // Lowercases everything after the first character, so "hELLO" becomes "Hello"; Locale.ROOT
    // makes the result independent of the device language.
    this.toCharArray().forEachIndexed { index, char ->
        if (index == 0)
            word.append(char.toString().uppercase(Locale.ROOT))
        else
            word.append(char.toString().lowercase(Locale.ROOT))
    }
    return word.toString()
}

/**
 * 集合中的字符串首字母大写并合并为句子
 */
fun List<String>.capitalizeAndJoin(): String {
    val sentence = StringBuilder()
    // Example: ["foo", "BAR"] gives "Foo Bar", and an empty list gives "".
    for (i in indices) {
        if (i == 0)
            sentence.append(this[i].capitalize())
        else
            sentence.append(" " + this[i].capitalize())
    }
    return sentence.toString()
}

/**
 * 富文本处理：匹配到的关键字显示为蓝色并可点击
 * @param text 原始文本
 * @param keyWord 第一个关键字（正则）
 * @param listener 第一个关键字的点击事件
 * @param keyWord1 第二个关键字（正则）
 * @param listener1 第二个关键字的点击事件
 * @return
 */
fun highlightLinks(
    text: String,
    keyWord: String,
    listener: View.OnClickListener,
    keyWord1: String,
    listener1: View.OnClickListener
): SpannableString {
    val spannableString = SpannableString(text)
    // Keywords are regular expressions, so literal text containing characters such as "." or "("
    // must be escaped by the caller.
    val pattern1 = Pattern.compile(keyWord)
    val pattern2 = Pattern.compile(keyWord1)
    val matcher1 = pattern1.matcher(spannableString)
    val matcher2 = pattern2.matcher(spannableString)
    while (matcher1.find()) {
        val start = matcher1.start()
        val end = matcher1.end()
        val colorSpan = ForegroundColorSpan(Color.BLUE)
        // Each match gets a click span and a blue color span over the same range.
        spannableString.setSpan(
            ClickableLinkSpan(listener), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    while (matcher2.find()) {
        val start = matcher2.start()
        val end = matcher2.end()
        val colorSpan = ForegroundColorSpan(Color.BLUE)
        spannableString.setSpan(
            ClickableLinkSpan(listener1), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(colorSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannableString
}
