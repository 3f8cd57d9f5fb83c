<html><head><meta charset="utf-8"><title>联系我们</title></head><body><h1>联系我们</h1><p>雪博会联系我们页面。</p></body></html>
