package com.obtazo.utm4j.telemetry.services;

/**
 *  接口基类
 */
public interface BaseService {
}
