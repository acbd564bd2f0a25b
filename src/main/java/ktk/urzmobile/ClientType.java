/*
 * Enumerates three client kinds: Null, Operator and Employee.
 */
package ktk.urzmobile;

enum ClientType {

	Null, Operator, Employee

}
