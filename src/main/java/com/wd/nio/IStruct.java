package com.wd.nio;

public abstract interface IStruct {

}
