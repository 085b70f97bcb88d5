/*
 * Declares the response header name for the device policy revision.
 */
package ru.fentaro.kids.agent.integration

private const val POLICY_REVISION_HEADER = "X-Device-Policy-Revision"
