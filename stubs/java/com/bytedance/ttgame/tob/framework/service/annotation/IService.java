package com.bytedance.ttgame.tob.framework.service.annotation;

/**
 * Stand-in for the game SDK's service framework (not served): the type every service implements.
 */
public interface IService {
}
