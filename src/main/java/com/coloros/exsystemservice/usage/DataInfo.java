/*
 * Holds a numeric code and two info/mark string pairs, and prints them compactly as "[c:...,
 * I0:..., M0:..., I1:..., M1:...]", with null fields printed as "null".
 */
package com.coloros.exsystemservice.usage;

public class DataInfo {
    int code;
    String info0;
    String mark0;
    String info1;
    String mark1;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(50);

        sb.append("[");
        sb.append("c:").append(this.code);
        sb.append(", I0:").append(this.info0);
        sb.append(", M0:").append(this.mark0);
        sb.append(", I1:").append(this.info1);
        sb.append(", M1:").append(this.mark1);
        sb.append("]");
        return sb.toString();
    }
}
