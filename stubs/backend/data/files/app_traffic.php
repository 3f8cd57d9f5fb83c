<html><head><meta charset="utf-8"><title>交通服务</title></head><body><h1>交通服务</h1><p>雪博会交通服务页面。</p></body></html>
