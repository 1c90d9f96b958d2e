/*
 * Holds an in-process contact list in an eagerly created singleton, with every public method
 * synchronized on that instance. add inserts a contact or replaces one with the same uid or phone.
 * findByPhone resolves a number by exact match on three number fields, then by the last seven
 * digits of the phone field.
 */
package com.alrivia.remoteagent.call;

import com.alrivia.remoteagent.model.ContactInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 简单电话簿管理。
 *
 * 按 uid 或 phone 查找。
 */
public final class PhoneList
{
    private static final PhoneList INSTANCE = new PhoneList();
    private final List<ContactInfo> contacts = new ArrayList<ContactInfo>();

    private PhoneList() { }

    public static PhoneList get() { return INSTANCE; }

    public synchronized void add(ContactInfo ci)
    {
        if (ci == null) return;
        // 避免重复(按 uid 或 phone 判重)
        for (int i = 0; i < contacts.size(); i++)
        {
            ContactInfo cur = contacts.get(i);
            // An empty uid or phone never counts as a match, so contacts with blank uids are told
            // apart by phone; ci.uid and ci.phone must be non-null.
            if ((!ci.uid.isEmpty() && ci.uid.equals(cur.uid))
                    || (!ci.phone.isEmpty() && ci.phone.equals(cur.phone)))
            {
                // The first matching slot is overwritten in place, keeping its position.
                contacts.set(i, ci.copy());
                return;
            }
        }
        contacts.add(ci.copy());
    }

    /**
     * 按三个号码字段精确匹配;
     * 若完整匹配失败,取号码末 7 位数字与 phone 字段的末 7 位比对。
     */
    public synchronized ContactInfo findByPhone(String number)
    {
        if (number == null || number.isEmpty()) return null;
        for (ContactInfo ci : contacts)
        {
            if (number.equals(ci.phone)
                    || number.equals(ci.mobilePhone)
                    || number.equals(ci.otherPhone))
            {
                return ci.copy();
            }
        }
        // Example: "+1 (555) 123-4567" gives "1234567", which matches a stored phone
        // "555-123-4567".
        String tail = lastDigits(number, 7);
        // Numbers with fewer than 7 digits, such as "123", skip the fallback and return null.
        if (tail.length() == 7)
        {
            for (ContactInfo ci : contacts)
            {
                // The fallback compares only the phone field; the first contact in insertion order
                // wins.
                if (tail.equals(lastDigits(ci.phone, 7))) return ci.copy();
            }
        }
        return null;
    }

    /** 取字符串末尾 n 位数字(去除 + / 空格 等分隔符后) */
    private static String lastDigits(String s, int n)
    {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        // Scans from the end and stops once n digits are collected; "12-34" with n=7 yields
        // "1234".
        for (int i = s.length() - 1; i >= 0 && sb.length() < n; i--)
        {
            char c = s.charAt(i);
            if (Character.isDigit(c)) sb.insert(0, c);
        }
        return sb.toString();
    }

    public synchronized void clear()
    {
        contacts.clear();
    }
}
