package com.zenvovan.fm.listener

class ChatRemoved : Exception("removed")
