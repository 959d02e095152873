/*
 * Lists aggregate functions; those built with a number keep it as their code, while none and
 * custom keep -1.
 */
package com.selnotia.sheet;

enum AggregateFunction {
    none,
    average(101),
    count(103),
    countNums(102),
    max(104),
    min(105),
    sum(109),
    stdDev(107),
    var(110),
    custom;

    int code = -1;

    AggregateFunction() {
    }

    AggregateFunction(int code) {
        this.code = code;
    }

    int getCode() {
        return code;
    }
}
