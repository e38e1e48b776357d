package dev.dralaria.framework;

/**
 * What a program's user type extends: the router turns a token's claims into one.
 */
public class User {
}
