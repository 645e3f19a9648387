/*
 * Pairs a RenderTask with a count. The render loop in ThreadedRenderer takes one item per pass and
 * hands both fields to TextureRenderer.runTask.
 */
package app.render;

import task.RenderTask;

public class QueueItem
{
    private RenderTask payload;
    private int count;

    public RenderTask getPayload()
    {
        return payload;
    }

    public int getCount()
    {
        return count;
    }

    public QueueItem()
    {

    }

    public QueueItem(int count, RenderTask payload)
    {
        this.count = count;
        this.payload = payload;
    }
}
