package com.selnotia.peer;

public class Loader {
}
