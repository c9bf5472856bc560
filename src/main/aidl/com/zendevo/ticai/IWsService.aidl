package com.zendevo.ticai;

interface IWsService {
}
