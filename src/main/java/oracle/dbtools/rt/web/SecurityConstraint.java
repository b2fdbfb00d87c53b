/*
 * Checked by RequestEntity.verifySecurityConstraint, where only SECURE can make a request fail.
 */
package oracle.dbtools.rt.web;

/**
 * The channel a resource needs: any, or a secure (HTTPS) one.
 */
public enum SecurityConstraint
{
  NONE, SECURE
}
