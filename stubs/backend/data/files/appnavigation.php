<html><head><meta charset="utf-8"><title>智能导航</title></head><body><h1>智能导航</h1><p>雪博会智能导航页面。</p></body></html>
