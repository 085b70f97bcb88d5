/*
 * States of an application access request: waiting, allowed or closed.
 */
package ru.fentaro.kids.agent.integration

enum class ApplicationAccessRequestState { WAITING, ALLOWED, CLOSED }
