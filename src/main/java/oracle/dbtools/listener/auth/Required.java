/*
 * One runtime condition that can be checked, such as a method being present.
 */
package oracle.dbtools.listener.auth;

interface Required
{
    boolean available();
}
