/*
 * The three kinds of token a Token can carry as its type.
 */
package be.brironix.peeratcode.parser;

public enum TokenType {

	NAME, STRING, DELIMITER;

}
